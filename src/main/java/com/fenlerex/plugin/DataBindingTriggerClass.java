package com.fenlerex.plugin;

// Empty marker class.
public class DataBindingTriggerClass {
}
