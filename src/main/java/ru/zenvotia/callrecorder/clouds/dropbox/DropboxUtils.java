/*
 * Declares an empty class with no fields or methods.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

public class DropboxUtils {

}
