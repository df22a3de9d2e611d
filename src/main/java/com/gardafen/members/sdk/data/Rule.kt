/*
 * Stores a scoring rule as a row of the ActiveAndroid "rules" table, linked to the Field it
 * belongs to.
 */
package com.gardafen.members.sdk.data

import androidx.compose.runtime.internal.StabilityInferred
import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/**
 * A stored rule.
 *
 * @param type The type of rule.
 * @param field The field the rule belongs to.
 */
@Table(name = "rules")
@StabilityInferred(parameters = 0)
data class Rule(
    @Column(name = "type")
    var type: String? = null,
    @Column(name = "score")
    var score: Int? = null,
    @Column(name = "comparator")
    var comparator: String? = null,
    var questions: List<String> = ArrayList(),
    @Column(name = "field")
    var field: Field? = null,
) : Model() {
    /**
     * The questions list has no column of its own; this string is the stored form, and it is
     * lateinit, so reading it before assignment throws.
     */
    @Column(name = "questions")
    lateinit var dbQuestions: String

    /**
     * Copies questions into a new list so the two rules do not share it, and attaches the given
     * field; dbQuestions and the row identity are not carried over.
     */
    fun deepCopy(field: Field): Rule {
        return Rule(
            type = this.type,
            score = this.score,
            comparator = this.comparator,
            questions = ArrayList(this.questions),
            field = field,
        )
    }
}
