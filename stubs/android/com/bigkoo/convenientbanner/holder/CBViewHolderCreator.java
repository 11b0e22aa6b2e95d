/*
 * Stand-in for ConvenientBanner's holder factory (com.bigkoo.convenientbanner), which no Maven
 * repository serves: written from its callers.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
