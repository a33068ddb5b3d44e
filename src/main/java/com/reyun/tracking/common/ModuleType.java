package com.reyun.tracking.common;

public enum ModuleType {
    Tracking
}
