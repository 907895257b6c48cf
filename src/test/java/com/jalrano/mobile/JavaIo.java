package com.jalrano.mobile;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Robolectric's file-descriptor interceptor (closing a FileInputStream, ParcelFileDescriptor.getFd)
 * reaches into java.io.FileDescriptor, which Java 17 keeps closed unless the JVM gets
 * --add-opens java.base/java.io=ALL-UNNAMED. The build's JVM line stays as it is, so the tests
 * that need it open the package in-process.
 */
final class JavaIo {
  private JavaIo() {
  }

  static void open() {
    try {
      Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
      theUnsafe.setAccessible(true);
      Unsafe unsafe = (Unsafe) theUnsafe.get(null);
      Field trusted = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
      MethodHandles.Lookup lookup =
          (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(trusted), unsafe.staticFieldOffset(trusted));
      lookup.findVirtual(Module.class, "implAddOpens", MethodType.methodType(void.class, String.class))
          .invoke(Object.class.getModule(), "java.io");
    } catch (Throwable failed) {
      throw new IllegalStateException(failed);
    }
  }
}
