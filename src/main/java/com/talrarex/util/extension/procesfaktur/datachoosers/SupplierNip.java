package com.talrarex.util.extension.procesfaktur.datachoosers;

/**
 * The invoice flow's data choosers log under this name (their loggers are all named by this class); nothing calls
 * a member of it.
 */
public class SupplierNip {
}
