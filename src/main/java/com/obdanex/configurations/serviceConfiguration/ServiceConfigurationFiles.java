/*
 * Declares an empty public class with no fields or methods.
 */
package com.obdanex.configurations.serviceConfiguration;

public class ServiceConfigurationFiles
{
}
