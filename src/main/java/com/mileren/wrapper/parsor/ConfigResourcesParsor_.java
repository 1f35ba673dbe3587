/*
 * A final subclass that adds nothing, so it behaves exactly as ConfigResourcesParsor.
 */
package com.mileren.wrapper.parsor;

public final class ConfigResourcesParsor_
    extends ConfigResourcesParsor
{

}
