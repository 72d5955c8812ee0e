package com.milerel.kclientlibv40;

/**
 * Created once when CDadosCarregados is loaded, before any resource is used.
 */
public class ResourceLoader
{
}
