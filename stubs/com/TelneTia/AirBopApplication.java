package com.TelneTia;

import android.app.Application;

/**
 * Stand-in for the push-service application base. The push service is not part of this build,
 * so the base is a plain Application.
 */
public class AirBopApplication extends Application {
}
