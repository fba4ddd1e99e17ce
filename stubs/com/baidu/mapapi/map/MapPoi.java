// Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map. The plain
// renderer shows no POIs, so none is ever created; the type exists for OnMapClickListener.
package com.baidu.mapapi.map;

public final class MapPoi {
}
