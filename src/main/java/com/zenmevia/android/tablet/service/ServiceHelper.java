/*
 * A final class with an empty body that provides nothing.
 */
package com.zenmevia.android.tablet.service;

public final class ServiceHelper
{
}
