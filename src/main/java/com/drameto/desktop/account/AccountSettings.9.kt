/*
 * Each function takes a Compose state holder as a parameter and reads or writes its value, so the
 * holder passed in is the only place the value is kept. A getter that reads `value` or `intValue`
 * during composition or inside a snapshot observer registers that holder as a dependency. A setter
 * assigns to it, which schedules those readers to update. Holders typed as read-only `State` get
 * only a getter, because `State` has no setter. None of the functions keeps state of its own, so
 * ordering only matters for the holders themselves.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.drameto.data.library.YouTubeImport
import com.drameto.data.sync.Device
import com.drameto.data.sync.LinkRequest
import com.drameto.data.update.UpdateManifest
import com.drameto.desktop.LastFmDesktop

// Accessors that read and write the delegated Compose state used by the account,
// device, dialog and service pages.

private fun setKlangAccountPageDevices(devicesDelegate: MutableState<List<Device>>, list: List<Device>) {
    // The whole list reference is replaced. Readers are notified because the holder's `value`
    // changed, not because elements inside a list changed, so updating a row means assigning a new
    // list.
    devicesDelegate.value = list
}

/**
 * Uses `intValue` on `MutableIntState`, which reads the primitive without boxing it into an
 * `Integer`.
 */
private fun getKlangAccountPageRefresh(refreshDelegate: MutableIntState): Int {
    return refreshDelegate.intValue
}

/**
 * A reader recomposes only when a new number is stored. For example, reading 3 and writing 4
 * notifies the readers, but writing 3 back is not a change they need.
 */
private fun setKlangAccountPageRefresh(refreshDelegate: MutableIntState, value: Int) {
    refreshDelegate.intValue = value
}

private fun getKlangAccountPageDialog(dialogDelegate: MutableState<String>): String {
    return dialogDelegate.value
}

private fun setKlangAccountPageDialog(dialogDelegate: MutableState<String>, value: String) {
    dialogDelegate.value = value
}

private fun getKlangAccountPageNote(noteDelegate: MutableState<String>): String {
    return noteDelegate.value
}

private fun setKlangAccountPageNote(noteDelegate: MutableState<String>, value: String) {
    noteDelegate.value = value
}

/**
 * Null is stored and returned as is, with no default substituted, so callers must handle the null
 * row.
 */
private fun getKlangAccountPageRenaming(renamingDelegate: MutableState<AccountPages.DeviceRow?>): AccountPages.DeviceRow? {
    return renamingDelegate.value
}

/**
 * Storing a row object here keeps a reference to that same instance, not a copy.
 */
internal fun setKlangAccountPageRenaming(renamingDelegate: MutableState<AccountPages.DeviceRow?>, row: AccountPages.DeviceRow?) {
    renamingDelegate.value = row
}

private fun getKlangAccountPageSigningOut(signingOutDelegate: MutableState<AccountPages.DeviceRow?>): AccountPages.DeviceRow? {
    return signingOutDelegate.value
}

internal fun setKlangAccountPageSigningOut(signingOutDelegate: MutableState<AccountPages.DeviceRow?>, row: AccountPages.DeviceRow?) {
    signingOutDelegate.value = row
}

/**
 * The tri-state `Boolean?` is passed through unchanged: true, false and null each stay distinct.
 */
private fun getKlangAccountPageProtectedRemovals(protectedRemovalsDelegate: MutableState<Boolean?>): Boolean? {
    return protectedRemovalsDelegate.value
}

private fun setKlangAccountPageProtectedRemovals(protectedRemovalsDelegate: MutableState<Boolean?>, value: Boolean?) {
    protectedRemovalsDelegate.value = value
}

private fun getKlangAccountPagePending(pendingDelegate: MutableState<Boolean>): Boolean {
    return pendingDelegate.value
}

private fun setKlangAccountPagePending(pendingDelegate: MutableState<Boolean>, value: Boolean) {
    pendingDelegate.value = value
}

/**
 * A null list and an empty list are separate values here, and neither getter nor setter turns one
 * into the other.
 */
private fun getKlangAccountPageToUpdate(toUpdateDelegate: MutableState<List<String>?>): List<String>? {
    return toUpdateDelegate.value
}

private fun setKlangAccountPageToUpdate(toUpdateDelegate: MutableState<List<String>?>, list: List<String>?) {
    toUpdateDelegate.value = list
}

/**
 * Same null and empty rules as the to-update list, but kept in its own holder, so writing one
 * never affects the other.
 */
private fun getKlangAccountPageKeeping(keepingDelegate: MutableState<List<String>?>): List<String>? {
    return keepingDelegate.value
}

private fun setKlangAccountPageKeeping(keepingDelegate: MutableState<List<String>?>, list: List<String>?) {
    keepingDelegate.value = list
}

/**
 * Reads a holder with the same shape as the account page note, but through a different parameter,
 * so each page must pass its own holder or the two notes would share text.
 */
private fun getRecoveryWordsShownNote(noteDelegate: MutableState<String>): String {
    return noteDelegate.value
}

private fun setRecoveryWordsShownNote(noteDelegate: MutableState<String>, value: String) {
    noteDelegate.value = value
}

/**
 * Internal, so other code in this module can read the typed link code directly from the holder the
 * dialog owns.
 */
internal fun getLinkDeviceDialogCode(codeDelegate: MutableState<String>): String {
    return codeDelegate.value
}

internal fun setLinkDeviceDialogCode(codeDelegate: MutableState<String>, value: String) {
    codeDelegate.value = value
}

/**
 * Returns whatever request was last stored, or null if none has been set or it was cleared with
 * null.
 */
internal fun getLinkDeviceDialogRequest(requestDelegate: MutableState<LinkRequest?>): LinkRequest? {
    return requestDelegate.value
}

/**
 * Internal like the getter, so a caller outside this file can both publish and clear the pending
 * request.
 */
internal fun setLinkDeviceDialogRequest(requestDelegate: MutableState<LinkRequest?>, request: LinkRequest?) {
    requestDelegate.value = request
}

internal fun getLinkDeviceDialogError(errorDelegate: MutableState<String?>): String? {
    return errorDelegate.value
}

/**
 * Accepts null as well as text, and the stored value is handed back unchanged by the matching
 * getter.
 */
internal fun setLinkDeviceDialogError(errorDelegate: MutableState<String?>, value: String?) {
    errorDelegate.value = value
}

internal fun getLinkDeviceDialogBusy(busyDelegate: MutableState<Boolean>): Boolean {
    return busyDelegate.value
}

internal fun setLinkDeviceDialogBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

private fun getPasswordDialogError(errorDelegate: MutableState<String>): String {
    return errorDelegate.value
}

/**
 * The password dialog's error is a non-null `String`, unlike the link dialog's nullable error.
 * Clearing it therefore means assigning some string rather than null.
 */
internal fun setPasswordDialogError(errorDelegate: MutableState<String>, value: String) {
    errorDelegate.value = value
}

private fun getPasswordDialogResult(resultDelegate: MutableState<String>): String {
    return resultDelegate.value
}

/**
 * Internal, so callers in the module can publish the result text that the dialog's private getter
 * reads back.
 */
internal fun setPasswordDialogResult(resultDelegate: MutableState<String>, value: String) {
    resultDelegate.value = value
}

private fun getPasswordDialogBusy(busyDelegate: MutableState<Boolean>): Boolean {
    return busyDelegate.value
}

internal fun setPasswordDialogBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

/**
 * Only a getter exists because the holder is typed as read-only `State`. The import status can
 * only be changed by whatever created that holder.
 */
private fun getConnectedServicesPageImporting(importingDelegate: State<YouTubeImport.Status>): YouTubeImport.Status {
    return importingDelegate.value
}

private fun getConnectedServicesPageListenBrainzDialog(listenBrainzDialogDelegate: MutableState<Boolean>): Boolean {
    return listenBrainzDialogDelegate.value
}

/**
 * Internal, letting module code open or close the ListenBrainz dialog by flipping this flag.
 */
internal fun setConnectedServicesPageListenBrainzDialog(listenBrainzDialogDelegate: MutableState<Boolean>, value: Boolean) {
    listenBrainzDialogDelegate.value = value
}

private fun getConnectedServicesPageNote(noteDelegate: MutableState<String>): String {
    return noteDelegate.value
}

private fun setConnectedServicesPageNote(noteDelegate: MutableState<String>, value: String) {
    noteDelegate.value = value
}

private fun getConnectedServicesPageSetUp(setUpDelegate: MutableState<String>): String {
    return setUpDelegate.value
}

private fun setConnectedServicesPageSetUp(setUpDelegate: MutableState<String>, value: String) {
    setUpDelegate.value = value
}

/**
 * Internal, so code outside this file can read the token the user entered; the value is returned
 * exactly as stored, with no trimming.
 */
internal fun getConnectedServicesPageToken(tokenDelegate: MutableState<String>): String {
    return tokenDelegate.value
}

private fun setConnectedServicesPageToken(tokenDelegate: MutableState<String>, value: String) {
    tokenDelegate.value = value
}

private fun getConnectedServicesPageError(errorDelegate: MutableState<String>): String {
    return errorDelegate.value
}

internal fun setConnectedServicesPageError(errorDelegate: MutableState<String>, value: String) {
    errorDelegate.value = value
}

/**
 * Read-only like the import status; a null payload is returned unchanged.
 */
private fun getAccountButtonUpdate(updateDelegate: State<UpdateManifest.Payload?>): UpdateManifest.Payload? {
    return updateDelegate.value
}

private fun getAccountButtonOpen(openDelegate: MutableState<Boolean>): Boolean {
    return openDelegate.value
}

/**
 * Internal, so callers elsewhere in the module can open or close the account menu.
 */
internal fun setAccountButtonOpen(openDelegate: MutableState<Boolean>, value: Boolean) {
    openDelegate.value = value
}

private fun getAccountButtonChecking(checkingDelegate: MutableState<Boolean>): Boolean {
    return checkingDelegate.value
}

internal fun setAccountButtonChecking(checkingDelegate: MutableState<Boolean>, value: Boolean) {
    checkingDelegate.value = value
}

private fun getAccountButtonSigningOut(signingOutDelegate: MutableState<Boolean>): Boolean {
    return signingOutDelegate.value
}

private fun setAccountButtonSigningOut(signingOutDelegate: MutableState<Boolean>, value: Boolean) {
    signingOutDelegate.value = value
}

private fun getServerDialogShowPassword(showPasswordDelegate: MutableState<Boolean>): Boolean {
    return showPasswordDelegate.value
}

private fun setServerDialogShowPassword(showPasswordDelegate: MutableState<Boolean>, value: Boolean) {
    showPasswordDelegate.value = value
}

/**
 * Returns the address text as typed, with no validation or normalisation.
 */
internal fun getServerDialogAddress(addressDelegate: MutableState<String>): String {
    return addressDelegate.value
}

private fun setServerDialogAddress(addressDelegate: MutableState<String>, value: String) {
    addressDelegate.value = value
}

internal fun getServerDialogUser(userDelegate: MutableState<String>): String {
    return userDelegate.value
}

private fun setServerDialogUser(userDelegate: MutableState<String>, value: String) {
    userDelegate.value = value
}

/**
 * Returns the typed password unchanged. The show-password flag is held separately, so only the
 * flag's value differs between its two states, never this one.
 */
internal fun getServerDialogPassword(passwordDelegate: MutableState<String>): String {
    return passwordDelegate.value
}

private fun setServerDialogPassword(passwordDelegate: MutableState<String>, value: String) {
    passwordDelegate.value = value
}

private fun getServerDialogBusy(busyDelegate: MutableState<Boolean>): Boolean {
    return busyDelegate.value
}

internal fun setServerDialogBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

/**
 * Uses a non-null `String` like the password dialog error, so the "no problem" state is some
 * string value rather than null.
 */
private fun getServerDialogProblem(problemDelegate: MutableState<String>): String {
    return problemDelegate.value
}

internal fun setServerDialogProblem(problemDelegate: MutableState<String>, value: String) {
    problemDelegate.value = value
}

private fun getLastFmKeysDialogShowSecret(showSecretDelegate: MutableState<Boolean>): Boolean {
    return showSecretDelegate.value
}

private fun setLastFmKeysDialogShowSecret(showSecretDelegate: MutableState<Boolean>, value: Boolean) {
    showSecretDelegate.value = value
}

/**
 * Read-only `State` holding a nullable `LastFmDesktop.State`, so there is only this getter, and
 * null passes through to the caller.
 */
private fun getLastFmKeysDialogSaved(savedDelegate: State<LastFmDesktop.State?>): LastFmDesktop.State? {
    return savedDelegate.value
}

/**
 * Returns the key field's current text. Because it is a `MutableState`, the same holder can also
 * be assigned by code that has it.
 */
private fun getLastFmKeysDialogKey(keyDelegate: MutableState<String>): String {
    return keyDelegate.value
}
