/*
 * Stand-in for com.google.android.gms.drive.Drive of the Google Drive Android API (a part of
 * Play services, turned down and not served): the two constants GoogleDriveUploadTask builds its
 * GoogleApiClient with. The files themselves go through the Drive REST client.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }
}
