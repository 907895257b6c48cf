/*
 * Turns the integer result of a request to add the quick-note tile into a toast for the user.
 */
package com.jalrano.mobile;

import kotlin.jvm.functions.Function1;

import java.util.function.Consumer;

public final class TileAddResultConsumer implements Consumer {

    /**
     * The field is typed Function1, but accept casts it to
     * QuickNoteTileService$Companion$requestAdd$toast$1, so any other implementation fails with
     * ClassCastException.
     */
    public final Function1 toast;

    public TileAddResultConsumer(Function1 toast) {
        this.toast = toast;
    }

    @Override
    public final void accept(Object obj) {
        Integer result = (Integer) obj;
        // 2 shows a confirmation and 1 says the tile is already present. 0 shows nothing. Null or
        // any other value shows steps for adding the tile by hand in the control center's edit
        // mode.
        if (result != null && result.intValue() == 2) {
            ((QuickNoteTileService$Companion$requestAdd$toast$1) this.toast).invoke("已添加到控制中心");
        } else if (result != null && result.intValue() == 1) {
            ((QuickNoteTileService$Companion$requestAdd$toast$1) this.toast).invoke("控制中心里已经有「记一笔」了");
        } else if (result == null || result.intValue() != 0) {
            ((QuickNoteTileService$Companion$requestAdd$toast$1) this.toast).invoke("请下拉控制中心，进入编辑，把「记一笔」添加进去");
        }
    }
}
