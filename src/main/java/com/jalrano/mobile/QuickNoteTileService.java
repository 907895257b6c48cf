/*
 * Quick Settings tile that opens QuickNoteActivity in a fresh task when tapped. If the device is
 * locked, the user must unlock it first.
 */
package com.jalrano.mobile;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import runtime.KotlinIntrinsics;
import app.runnables.DispatchTask;

public final class QuickNoteTileService extends TileService {
    public static final int requestCode = 0;

    public static final class Companion {
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        Tile qsTile = getQsTile();
        if (qsTile != null) {
            // State 1 is Tile.STATE_INACTIVE, set again every time the tile starts listening.
            qsTile.setState(1);
            qsTile.updateTile();
        }
    }

    @Override
    public final void onClick() {
        super.onClick();
        // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK. The new-task flag is
        // required when starting an activity from a service.
        Intent addFlags = 
        new Intent(this, QuickNoteActivity.class)
                .addFlags(268468224);
        KotlinIntrinsics.checkNotNullExpressionValue("addFlags(...)", addFlags);
        DispatchTask dispatchTask = new DispatchTask(6, this, addFlags);
        // On a locked device, unlockAndRun holds the same task until the user unlocks.
        if (isLocked()) {
            unlockAndRun(dispatchTask);
            return;
        }
        dispatchTask.run();
    }
}
