package dev.bloom.auction.storage;

import dev.bloom.auction.domain.States;

import java.util.UUID;

/** Input for opening a case (without a generated id). */
public record CaseDraft(
    States.CaseType type,
    String dedupeKey,
    Long listingId,
    String purchaseId,
    Long collectionId,
    UUID subjectId,
    String subjectName,
    String summary,
    String evidence
) {
}
