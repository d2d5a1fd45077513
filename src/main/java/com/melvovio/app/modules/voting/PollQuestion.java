/*
 * Data holder for one poll question and its answer options, filled by Gson from the JSON keys
 * named in each annotation, including its vote count and options.
 */
package com.melvovio.app.modules.voting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PollQuestion {

    @SerializedName("questionid")
    private String questionId;
    @SerializedName("question")
    private String question;
    @SerializedName("votingpollid")
    private String votingPollId;
    /**
     * The vote count stays a string and is shown next to the localized total votes label without
     * being parsed.
     */
    @SerializedName("questionvotecount")
    private String voteCount;
    @SerializedName("options")
    private List<Option> options;

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(String voteCount) {
        this.voteCount = voteCount;
    }

    /**
     * The poll id has a setter only, so it can be assigned but is never read back through this
     * class.
     */
    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }
}
