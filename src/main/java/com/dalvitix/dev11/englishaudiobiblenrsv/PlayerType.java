/*
 * Holds a single constant, STREAM, so every screen plays the same way.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

/**
 * How a screen plays its tracks; the app streams them through AudioService.
 */
enum PlayerType
{
	STREAM
}
