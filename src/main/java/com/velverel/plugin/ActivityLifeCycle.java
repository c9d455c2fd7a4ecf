package com.velverel.plugin;

/**
 * The activity's lifecycle steps that PluginUtils hands on to every plugin.
 */
public enum ActivityLifeCycle {
	Resume
}
