package com.rennera.ada.easy;

/**
 * Default binder named by the Databinding annotation; it adds nothing of its own.
 */
public class DataBinder
{
}
