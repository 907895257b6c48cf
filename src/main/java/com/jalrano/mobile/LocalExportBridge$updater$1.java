package com.jalrano.mobile;

final class LocalExportBridge$updater$1 extends E1.f_2 implements D1.q_2 {

    public final LocalExportBridge bridge;

    public final void e(Object obj, Object obj2, String str) {
        String str2 = (String) obj;
        E1.e_2.e("", str2);
        this.bridge.respond(str2, obj2, str);
    }

    public LocalExportBridge$updater$1(LocalExportBridge localExportBridge) {
        super(3);
        this.bridge = localExportBridge;
    }
}
