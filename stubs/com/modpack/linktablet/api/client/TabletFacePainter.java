// Stands in for Link Tablet's com.modpack.linktablet.api.client.TabletFacePainter.
package com.modpack.linktablet.api.client;

@FunctionalInterface
public interface TabletFacePainter {

    void paint(TabletFaceContext context);
}
