/*
 * Forwards a pathway id and node index to PathwayBoardScreen.open, leaving its middle argument
 * null, to show that node's card.
 */
package com.alsator.surveyor.client;

import com.alsator.vccmk4.client.PathwayBoardScreen;

import java.util.UUID;

/**
 * Opens a node's card on the pathway board.
 */
public final class NodeCardScreen
{
    private NodeCardScreen() {}

    public static void open(UUID pathway, int node)
    {
        PathwayBoardScreen.open(pathway, null, node);
    }
}
