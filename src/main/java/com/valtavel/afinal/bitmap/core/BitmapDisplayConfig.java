package com.valtavel.afinal.bitmap.core;

public class BitmapDisplayConfig {
}
