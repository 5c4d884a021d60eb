/* Stand-in for the engine's audio library (libopenal.so): GameLib loads it first, and the
 * engine stand-in calls nothing in it, so it is empty. */
int openal_stub;
