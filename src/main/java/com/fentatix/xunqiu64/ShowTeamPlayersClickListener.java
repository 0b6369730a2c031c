package com.fentatix.xunqiu64;

import android.view.View;

/**
 * Holds the values given at construction, so every click forwards the same id, name, count and
 * role, plus the clicked view.
 */
final class ShowTeamPlayersClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int id;
    private final String name;
    private final int count;
    private final String role;

    ShowTeamPlayersClickListener(MainActivity activity, int id, String name, int count, String role) {
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.count = count;
        this.role = role;
    }

    @Override
    public void onClick(View view) {
        activity.showTeam(id, name, count, role, view);
    }
}
