// Stand-in for the target app's splash ad listener type, which the cold-start hook looks up by name.
package com.anythink.splashad.api;

public interface ATSplashAdListener {}
