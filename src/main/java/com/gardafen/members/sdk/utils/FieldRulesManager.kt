package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Rule
import com.gardafen.members.sdk.views.FormSlider
import com.gardafen.members.sdk.views.FormTextFieldContainer

/**
 * Class to Manage a rules check based on a reference list of Fields and a target list of Fields to
 * process Rules from
 */
class FieldRulesManager(
        /**
         * List of all Fields potentially concerned by Rules (it may include more Fields than the
         * subset of Fields [existingFields] to manage)
         */
        val allFields: List<Field>,
        /**
         * List of Fields to manage
         */
        private val existingFields: List<Field>
) {
    /**
     * Types of score calculation for a Rule
     */
    private enum class RuleType(val value: String) {
        SUM("SUM");
    }

    /**
     * Type associated to comparison for integer Scores calculated from Fields related to a Rule
     */
    @Suppress("EnumEntryName")
    private enum class RuleScoresCompareType(val value: String) {
        EQUAL("EQ"),
        GREATER("GT"),
        GREATER_OR_EQUAL("GTEQ");
    }

    /**
     * Method that checks a Rule list based on a Field name
     * @param fieldName String name of the Field to process Rule list from
     * @return Boolean status stating whether or not Rule list is fully validated or not
     */
    fun checkRules(fieldName: String): Boolean {
        var isValidated = false
        // Retrieve the field with the given name
        val field = Field.getFieldByName(allFields, fieldName)
        if (field != null) {
            val rules = field.rules
            // A field with no rules always passes; a name that is not found always fails.
            if (rules.isEmpty()) {
                isValidated = true
            }
            else {
                // ASSERT: by principle there should only be one Rule by Field - applying ALL
                // questions rules AND score rule; only the first Rule is checked
                val rule = rules.first()
                // Check if all questions are checked
                val questions = rule.questions
                // Each question is checked recursively, so a rule that refers back to its own
                // field would never stop.
                val questionsSatisfied = questions.all { checkRules(it) }
                // Check if all questions match scores
                // ASSERT: we assume here that all the questions in an array are of the same
                // type that is used to calculate a "score" to compare and match
                isValidated = questionsSatisfied && checkQuestionsScore(calculateScore(rule), rule)
            }
        }

        return isValidated
    }
    private fun checkQuestionsScore(score: Int, rule: Rule): Boolean {
        var isValidated = false
        val ruleScore = rule.score
        // With no score, or with a comparator other than EQ, GT or GTEQ, the rule fails.
        if (ruleScore != null) {
            val comparator = rule.comparator
            isValidated = when (comparator) {
                RuleScoresCompareType.EQUAL.value -> {
                    score == ruleScore
                }
                RuleScoresCompareType.GREATER.value -> {
                    score > ruleScore
                }
                RuleScoresCompareType.GREATER_OR_EQUAL.value -> {
                    score >= ruleScore
                }
                else -> false
            }
        }
        return isValidated
    }
    private fun calculateScore(rule: Rule): Int {
        var score = 0
        val type = rule.type
        // Any type other than SUM leaves the score at 0, which can then still satisfy an "EQ 0"
        // rule.
        if (RuleType.SUM.value == type) {
            for (questionName in rule.questions) {
                val questionField = Field.getFieldByName(existingFields, questionName)
                var questionScore = 0
                if (questionField != null) {
                    when (questionField.type) {
                        "formTextField" -> {
                            // This cast assumes a formTextField question is backed by a
                            // FormTextFieldContainer; if the dropdown is missing, the question
                            // scores 0.
                            val selectedItemPosition = (questionField.view as FormTextFieldContainer).dropDown?.selectedItemPosition
                            if (selectedItemPosition != null) {
                                // A position past the options, e.g. after they were emptied,
                                // scores 0.
                                questionScore = questionField.options.getOrNull(selectedItemPosition)?.score ?: 0
                            }
                        }
                        FormSlider.TYPE -> {
                            questionScore = (questionField.view as FormSlider).fieldScore
                        }
                    }
                }
                score += questionScore
            }
        }

        return score
    }

}
