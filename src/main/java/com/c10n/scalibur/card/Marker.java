package com.c10n.scalibur.card;

/**
 * Marker interface to mark some card interface methods as active file 
 * selection changing and file selection reset is broken/deprecated
 */
public interface Marker {	

}
