/*
 * Shares one billing helper among the plug-in's static functions.
 */
package com.dorrinex.services.inapp;

/**
 * Holds the in-app billing helper that InitFunction creates and the other functions share.
 */
public class ExtensionContext {
	public static IabHelper mHelper;
}
