package com.TelneTia;

/**
 * The app's build-time configuration, created once at startup.
 */
public class AndromoConfig {

    static class Holder {
        static final AndromoConfig INSTANCE = new AndromoConfig();
    }
}
