package com.pelsara.jyeducation803.entity;

/**
 * A tb_app_list row: correctCount is id, wrongCount navigation_id, totalCount app_id, score
 * level, maxScore position and rank play_count.
 */
public class ScoreSummary {
    private int correctCount;
    private int wrongCount;
    private int totalCount;
    private int score;
    private int maxScore;
    private int rank;

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
