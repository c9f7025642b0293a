package com.zalvilin.app.ui

/** Какая side‑панель сейчас открыта. */
enum class SidePanel { NONE, CHANNELS, CATEGORIES }
