package com.valdador.pwfl.xpdl.share.entity.share.state;

/**
 * The state of a share of an XPDL document, stored by constant name.
 */
public enum XpdlShareState {
    NOT_SHARED
}
