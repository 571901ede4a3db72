/*
 * Inherits all parsing from KDUriParser, overriding and adding nothing.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter.uri;

public class WDUriParser extends KDUriParser {
}
