// Stand-in for Player Animator's KeyframeAnimation; only its name is used here.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {}
