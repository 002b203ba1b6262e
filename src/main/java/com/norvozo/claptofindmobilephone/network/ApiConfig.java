/*
 * Holds the app id and catalog URLs as mutable statics. privacyPolicyUrl is built once when the
 * class loads, so later changes to baseUrl never reach it.
 */
package com.norvozo.claptofindmobilephone.network;

/**
 * Catalog server settings. The base URL is the system property "catalog.url" when set, so a run
 * or a test can point the app at a server on this machine.
 */
public class ApiConfig {

    public static String appId = "com.norvozo.claptofindmobilephone";
    public static String baseUrl = System.getProperty("catalog.url", "http://catalog.example/");
    public static String privacyPolicyUrl = baseUrl + "privacy_policy.html";
}
