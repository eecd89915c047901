/*
 * Ways text may wrap or be truncated when it overflows.
 */
package gr.dalleno.paintcodeandroidlib;

public enum UILineBreakMode {
    WordWrap, CharacterWrap, Clip, HeadTruncation, TailTruncation, MiddleTruncation
}
