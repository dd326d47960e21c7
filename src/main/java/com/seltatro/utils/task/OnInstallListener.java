/*
 * Install hooks, called from onPreExecute, doInBackground and onPostExecute in that order.
 */
package com.seltatro.utils.task;

interface OnInstallListener {

    /**
     * 实现这个接口
     */
    int onInstalling();

    int onPendingInstalling();

    void onInstalled(int result);

}
