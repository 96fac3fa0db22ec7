package dev.bloom.auction.domain;

/** An anomaly an operator must resolve, with its subject and resolution details. */
public record RecoveryCase(long id, States.CaseType type, States.CaseStatus status,
                           Long listingId, String purchaseId, Long collectionId,
                           String subjectId, String subjectName, String summary,
                           String evidence, long createdAt,
                           String resolutionAction, String resolutionReason,
                           String resolutionResult, String resolvedByName,
                           Long resolvedAt) {
}
