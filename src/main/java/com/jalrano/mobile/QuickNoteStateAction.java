/*
 * Deferred check on QuickNoteActivity's listening state. Mode 0 stops voice input only if
 * listening is already off by the time it runs. Any other mode clears restartPending and restarts
 * listening only if listening is still on.
 */
package com.jalrano.mobile;

public final class QuickNoteStateAction implements Runnable {
  public final int mode;
  public final QuickNoteActivity activity;

  public QuickNoteStateAction(final int mode, final QuickNoteActivity activity) {
    super();
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void run() {
    final QuickNoteActivity quickNoteActivity = this.activity;
    switch (mode) {
      case 0: {
        if (!quickNoteActivity.listening) {
          quickNoteActivity.stopVoiceInput();
        }
        return;
      }
      default: {
        quickNoteActivity.restartPending = false;
        if (quickNoteActivity.listening) {
          quickNoteActivity.startListening();
        }
        return;
      }
    }
  }
}
