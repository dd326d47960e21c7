/*
 * Uninstall hooks, called from onPreExecute, doInBackground and onPostExecute in that order.
 */
package com.seltatro.utils.task;

interface OnUnInstallListener {

    /**
     * 实现这个接口
     */

    int onUnInstalling();

    int onPendingUnInstalling();

    void onUnInstalled(int result);

}
