package com.valtavel.find;

/**
 * The good-news reports (团队捷报): the team news list of types "2".
 */
public class FindTeamJieBaoActivity extends FindTeamNewsActivity {
}
