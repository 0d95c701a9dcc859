/*
 * Names the page states: three permission requests plus a default page.
 */
package com.alverio.qicoDirect;

public enum PageState {
    PermissionReadExternalStorage,
    PermissionReadContacts,
    PermissionAccessCoarseLocation,

    DefaultPage
}
