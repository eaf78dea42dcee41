// Stand-in for the push-message SDK's application class: no push service here, a plain framework Application.
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * Declares no members, so every lifecycle callback runs Application's own code.
 */
public class AirBopApplication extends android.app.Application {
}
