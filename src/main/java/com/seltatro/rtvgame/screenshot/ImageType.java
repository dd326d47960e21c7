/*
 * Image formats a screenshot can be delivered in; PNG is the only one.
 */
package com.seltatro.rtvgame.screenshot;

public enum ImageType {
    PNG
}
