package com.talrarex.util.extension.P0050.zwwg;

/**
 * The ZWWG card's generator, of which the first commit names only the class: the logger category of
 * the ZWWG client data tool (P0050ZapisDanychKlienta).
 */
public class P0050GenerujKarteZWWG {
}
