// Stand-in for Minecraft (not the real game): a visitable run of styled code points (one wrapped line of text).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Visits every code point (surrogate pairs as one) in order; false if the sink stopped early. */
    boolean m_13731_(FormattedCharSink sink);
}
