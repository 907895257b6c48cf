/* Arguments of FsPlugin.getFileDescriptor, filled from the command's JSON. */
package com.plugin.fs;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class GetFileDescriptorArgs {
  public String uri;
  public String mode;

  public String getUri() {
    return uri;
  }

  public String getMode() {
    return mode;
  }
}
