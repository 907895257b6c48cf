package com.jalrano.mobile;

public final class BuildConfig {
}
