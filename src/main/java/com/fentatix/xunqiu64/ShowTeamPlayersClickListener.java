package com.fentatix.xunqiu64;

import android.view.View;

/**
 * Holds the values given at construction, so every click forwards the same id, name, count and
 * label, plus the clicked view.
 */
final class ShowTeamPlayersClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int id;
    private final String name;
    private final int count;
    private final String label;

    ShowTeamPlayersClickListener(MainActivity activity, int id, String name, int count, String label) {
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.count = count;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        activity.__lambda_showTeamPlayers_104(id, name, count, label, view);
    }
}
