/*
 * Declares an empty public class with no fields or methods.
 */
package it.calnenex.phototeller;

public class DataBindingTriggerClass {}
