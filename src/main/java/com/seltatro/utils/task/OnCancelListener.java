/*
 * Cancel hooks: cancelInstall calls the first, and onCancelled calls the second with the code.
 */
package com.seltatro.utils.task;

interface OnCancelListener {

    /**
     * 实现这个接口
     */
    void onCancelInstalling();

    void onCancelInstalled(int result);

}
