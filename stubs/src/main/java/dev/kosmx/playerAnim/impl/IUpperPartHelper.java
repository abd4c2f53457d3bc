// Stand-in for Player Animator's IUpperPartHelper; Player Animator's own interface is used in play.
package dev.kosmx.playerAnim.impl;

public interface IUpperPartHelper {
    boolean isUpperPart();

    void setUpperPart(boolean upperPart);
}
