package com.talrarex.struts.action.util;

/**
 * The cipher of the directory domains' stored passwords, under the name that the domain actions import.
 */
public class DesEncrypter extends com.talrarex.security.DesEncrypter {
}
