/*
 * Stand-in for com.google.android.gms.common.AccountPicker of Google Play services, with the one
 * method google-api-client-android's GoogleAccountCredential.newChooseAccountIntent calls. It
 * hands the request to the platform's own account chooser, which takes the same arguments and
 * answers with AccountManager.KEY_ACCOUNT_NAME / KEY_ACCOUNT_TYPE like the Play services one.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    private AccountPicker() {
    }

    @SuppressWarnings("deprecation")
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType,
                addAccountRequiredFeatures, addAccountOptions);
    }
}
