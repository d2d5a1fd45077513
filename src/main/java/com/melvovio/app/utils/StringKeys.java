/*
 * Groups fixed string values into three nested holders, which callers read directly by class and
 * field name. VotingStrings and the first part of AskQuestionStrings hold underscore-separated
 * keys, mostly shaped as section, kind and name. The tail of AskQuestionStrings holds bare
 * lowercase words for roles, modes, sort orders and statuses, and PreferenceKeys holds short
 * lowercase keys. Every field is public static but not final, so the values are shared state: an
 * assignment anywhere changes what every later reader in the process sees.
 */
package com.melvovio.app.utils;

/**
 * Has no fields of its own; the nested classes are static, so they are reached as
 * StringKeys.VotingStrings and so on without creating any instance.
 */
public class StringKeys {

    /**
     * Most values here start with "voting_", but some use the general_, checkin_, actvityfeed_ or
     * votingresults_ prefixes, so a value's prefix does not always match the holder it sits in.
     */
    public static class VotingStrings {
        public static String noPollAvailableLabel = "voting_label_no_poll_available";
        public static String pollOpenLabel = "voting_label_poll_open";
        public static String pollClosedLabel = "voting_label_poll_closed";
        public static String pollClosedAlreadyVotedLabel = "voting_label_poll_closed_already_voted";
        public static String pollOpenAlreadyVotedLabel = "voting_label_poll_open_already_voted";
        public static String voteNowLabel = "voting_label_vote_now";
        public static String viewResultsLabel = "voting_label_view_results";
        public static String voteAgainLabel = "voting_label_vote_again";
        public static String peopleTookThePollLabel = "voting_label_people_took_the_poll";
        public static String ofLabel = "voting_label_of";
        /**
         * Holds the same text as AskQuestionStrings.checkinNoInternetLabelAsk, but the two are
         * separate fields, so reassigning one leaves the other unchanged.
         */
        public static String checkinNoInternetLabel = "checkin_label_no_internet";
        public static String voteAction = "voting_action_vote";
        public static String emptyVoteAlertMessage = "voting_alert_message_empty_vote";
        public static String somethingWrongAlertMessage = "general_alert_message_something_wrong";
        public static String resultsPrevLabel = "voting_label_results_prev";
        public static String nextAction = "general_action_next";
        public static String autoRefreshLabel = "voting_label_autorefresh";
        public static String totalVotesLabel = "voting_label_total_votes";
        public static String liveVotingLabel = "actvityfeed_label_live_voting";
        public static String votingResultsTitle = "votingresults_title_voting_results";
        /**
         * Same text as autoRefreshLabel above; code reading either field gets the same key unless
         * one of them is reassigned.
         */
        public static String autoRefreshLabelAlt = "voting_label_autorefresh";
        public static String okButtonLabel = "general_alert_button_ok";
        /**
         * This key and the next differ only by "days" versus "day"; which one fits a given count
         * is left to the caller, since nothing here chooses between them.
         */
        public static String daysAndLabel = "general_label_days_and";
        public static String dayAndLabel = "general_label_day_and";
        public static String pollOpenInLabel = "voting_label_poll_open_in";
    }

    /**
     * Keys first, then from attendeeRole onward plain words that are not built on the
     * ask_a_question_ prefix pattern.
     */
    public static class AskQuestionStrings {
        public static String label = "ask_a_question_label";
        public static String sessionsLabel = "ask_a_question_label_sessions";
        public static String speakerLabel = "ask_a_question_label_speaker";
        public static String questionsLabel = "ask_a_question_label_questions";
        public static String sendAction = "ask_a_question_action_send";
        public static String allLabel = "ask_a_question_label_all";
        public static String moderatedLabel = "ask_a_question_label_moderated";
        public static String infoLabel = "ask_a_question_label_info";
        public static String selectSpeakerAction = "ask_a_question_action_select_speaker";
        /**
         * Duplicates the value of speakerLabel; both fields exist independently.
         */
        public static String speakerLabelAlt = "ask_a_question_label_speaker";
        public static String postAnonymouslyLabel = "ask_a_question_label_post_your_question_anonymously";
        public static String typeQuestionLabel = "ask_a_question_label_type_your_question";
        public static String likeQuestionInfo = "ask_a_question_info_label_like_a_question";
        public static String likeQuestionDetail = "ask_a_question_info_label_like_a_question_detail";
        public static String dislikeQuestionInfo = "ask_a_question_info_label_dislike_a_question";
        public static String dislikeQuestionDetail = "ask_a_question_info_label_dislike_a_question_detail";
        public static String approveQuestionInfo = "ask_a_question_info_label_approve_question";
        public static String approveQuestionDetail = "ask_a_question_info_label_approve_question_detail";
        public static String denyQuestionInfo = "ask_a_question_info_label_deny_question";
        public static String denyQuestionDetail = "ask_a_question_info_label_deny_question_detail";
        public static String sendToSpeakerInfo = "ask_a_question_info_label_send_a_question_to_the_speaker";
        public static String sendToSpeakerDetail = "ask_a_question_info_label_send_a_question_to_the_speaker_detail";
        public static String sendToMonitorInfo = "ask_a_question_info_label_send_to_monitor";
        public static String sendToMonitorDetail = "ask_a_question_info_label_send_to_monitor_detail";
        public static String markAsAnsweredInfo = "ask_a_question_info_label_mark_as_answered";
        public static String markAsAnsweredDetail = "ask_a_question_info_label_mark_as_answered_detail";
        public static String nameOptionalLabel = "ask_a_question_label_name_optional";
        public static String namePlaceholder = "ask_a_question_placeholder_name";
        public static String companyOptionalLabel = "ask_a_question_label_company_optional";
        public static String companyPlaceholder = "ask_a_question_placeholder_company";
        public static String fillQuestionError = "ask_a_question_error_fill_in_question";
        public static String questionSentLabel = "ask_a_question_label_question_sent";
        public static String toAllLabel = "ask_a_question_label_to_all";
        public static String anonymousLabel = "ask_a_question_label_anonymous";
        public static String waitingForAnswerLabel = "ask_a_question_label_waiting_for_answer";
        public static String speakerListHeadingModeratorOn = "ask_a_question_label_speaker_list_heading_moderator_on";
        public static String speakerListHeadingModeratorOff = "ask_a_question_label_speaker_list_heading_moderator_off";
        public static String mostPopularLabel = "ask_a_question_label_mostpopular";
        public static String mostRecentLabel = "ask_a_question_label_mostrecent";
        public static String markAsAnonymousLabel = "ask_a_question_mark_as_anonymous";
        /**
         * The value ends with an exclamation mark, unlike the other keys, so any exact match or
         * lookup on this text must include that character.
         */
        public static String pleaseTypeNameAndCompany = "ask_a_question_please_type_name_and_company!";
        public static String fillNameError = "ask_a_question_error_fill_in_name";
        public static String fillCompanyError = "ask_a_question_error_fill_in_company";
        public static String fillAnswerError = "ask_a_question_error_fill_in_answer";
        public static String answerSentLabel = "ask_a_question_label_answer_sent";
        public static String statusPendingLabel = "ask_a_question_label_status_pending";
        public static String statusApprovedLabel = "ask_a_question_label_status_approved";
        public static String statusDeniedLabel = "ask_a_question_label_status_denied";
        public static String statusSentToSpeakerLabel = "ask_a_question_label_status_senttospeaker";
        public static String statusAwaitingApprovalLabel = "ask_a_question_label_status_awaiting_approval";
        public static String statusAnsweredLabel = "ask_a_question_label_status_answered";
        public static String editAction = "ask_a_question_action_edit";
        /**
         * Same value as VotingStrings.checkinNoInternetLabel, kept as its own field in this
         * holder.
         */
        public static String checkinNoInternetLabelAsk = "checkin_label_no_internet";
        public static String questionDeletedLabel = "ask_a_question_label_question_deleted";
        public static String answeredDuringPresentationLabel = "ask_a_question_label_question_answered_during_presentation";
        public static String contentUnavailableLabel = "ask_a_question_label_content_unavailable";
        public static String doneEditingAction = "ask_a_question_action_done_editing";
        public static String deleteQuestionAction = "ask_a_question_delete_question";
        public static String yesAction = "ask_a_question_action_yes";
        public static String noAction = "ask_a_question_action_no";
        public static String areYouSureLabel = "ask_a_question_are_you_sure";

        /**
         * Role words are lowercase; a case-sensitive comparison with String.equals only matches
         * input in exactly this form, so "Speaker" would not match speakerRole.
         */
        public static String attendeeRole = "attendee";
        public static String speakerRole = "speaker";
        public static String moderatorRole = "moderator";

        /**
         * The two mode values are single words with no separator, "onestep" and "twostep".
         */
        public static String oneStepMode = "onestep";
        public static String twoStepMode = "twostep";

        /**
         * Both values are ordinary text. nullValue is the four-letter string "null", not a null
         * reference, so "null".equals(x) is true only when x literally reads null and false when x
         * is itself a null reference.
         */
        public static String noneValue = "none";
        public static String nullValue = "null";

        /**
         * Sort words are shorter than the matching keys mostPopularLabel and mostRecentLabel,
         * which carry the run-together forms "mostpopular" and "mostrecent".
         */
        public static String popularSort = "popular";
        public static String recentSort = "recent";

        /**
         * Status words match the endings of the statusPendingLabel, statusApprovedLabel,
         * statusDeniedLabel and statusSentToSpeakerLabel keys. "senttospeaker" is run together
         * with no underscores in both places.
         */
        public static String pendingStatus = "pending";
        public static String sentToSpeakerStatus = "senttospeaker";
        public static String approvedStatus = "approved";
        public static String deniedStatus = "denied";
    }

    /**
     * Each value is its field name lowercased with the camel-case breaks removed, except
     * permissionsKey, whose value drops the "Key" suffix and is just "permissions".
     */
    public static class PreferenceKeys {
        public static String stayLoggedIn = "stayloggedin";
        public static String userRegistrantId = "userregistrantid";
        public static String permissionsKey = "permissions";
        public static String externalUserId = "externaluserid";
    }
}
