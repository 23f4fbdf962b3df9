/* Stand-in for the Cocos2d-x engine's native library cocos2djs: GBC loads it, nothing calls it. */
