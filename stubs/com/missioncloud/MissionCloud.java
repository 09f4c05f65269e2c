// Stand-in of the mission cloud, which no run here can reach: it takes the deletions of saved missions and keeps their names.
package com.missioncloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MissionCloud {
    public static final List<String> deleted = Collections.synchronizedList(new ArrayList<String>());

    public static void delete(String name) {
        deleted.add(name);
    }
}
