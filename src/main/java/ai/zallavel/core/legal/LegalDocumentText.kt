/*
 * Bundles the app's Terms of Use and Privacy Policy as plain text, together with the sets of exact
 * lines that count as headings and subheadings. The texts and the sets are tied only by whole-line
 * string equality, so renaming a section title in a text without the same change in its set turns
 * it into an ordinary prose line. Nothing here is mutable: every value is built once when the
 * object first initializes and is shared by all readers.
 */
package ai.zallavel.core.legal

/**
 * The bundled Terms of Use and Privacy Policy, as plain text.
 *
 * Lines are prose, `•` bullets or `◦` sub-bullets; a line listed in
 * [headings] or [subheadings] is shown as one. A blank line ends a paragraph.
 */
object LegalDocumentText {

    /**
     * Holds each document's title, and each entry must equal the first line of its text exactly.
     * That first line is the title because trimIndent drops the blank line that follows the
     * opening quotes, so adding any text before the title would leave that title unmatched.
     */
    val headings: Set<String> = setOf(
        "ZallaVel Terms of Use (EULA)",
        "ZallaVel Privacy Policy",
    )

    /**
     * One set serves both documents: the numbered entries are the terms' sections and the
     * unnumbered ones are the policy's. A set lookup can't tell which text a line came from, so a
     * prose line in either text that equals an entry word for word, such as one reading "6.
     * Updates", would also count as a subheading. Keep the numbering here in step with the text
     * whenever a section is added or moved.
     */
    val subheadings: Set<String> = setOf(
        "1. The licence",
        "2. Your account",
        "3. Plans and billing",
        "4. Your files and other services",
        "5. Acceptable use",
        "6. Updates",
        "7. No warranty",
        "8. Limitation of liability",
        "9. Ending this agreement",
        "10. Changes to these terms",
        "What stays on your computer",
        "What we receive",
        "What we do not collect",
        "Services you connect",
        "Keeping your data safe",
        "Your choices",
        "Changes to this policy",
    )

    /**
     * Every line starts at column 0, so trimIndent strips no indentation and only drops the blank
     * first and last lines the triple quotes create; indenting these lines to match the code would
     * change that common indent. Each section title is followed by a blank line, which keeps it a
     * paragraph of its own. A lead-in line such as "You may not:" has no blank line before its
     * bullets, so it stays in the same paragraph as them.
     */
    val termsOfService: String = """
ZallaVel Terms of Use (EULA)

These terms are an agreement between you and the publisher of ZallaVel ("we"). By installing or using ZallaVel you accept them. If you do not accept them, do not install or use the app.

1. The licence

We grant you a personal, non-exclusive, non-transferable licence to install and use ZallaVel on computers you own or control, within the limits of your plan. The app is licensed, not sold.

You may not:
• copy, resell, rent or distribute the app;
• reverse engineer, decompile or disassemble it, except where the law allows this despite this limit;
• remove or work around its plan limits, licence checks or security measures.

2. Your account

Some features need you to sign in with Google or Apple. You are responsible for what happens under your account and for keeping your sign-in secure. Tell us if you believe someone else has used it.

3. Plans and billing

ZallaVel offers a free plan and paid plans (Personal and Household). Paid plans are billed in advance for each billing period through our payment provider and renew until you cancel.
• You can cancel at any time; the plan stays active until the end of the period you paid for.
• Prices may change; a new price applies from your next period, and we tell you before it does.
• A Household plan lets its owner invite members, up to the seats of the plan. The owner is responsible for who they invite.
• If your plan cannot be confirmed for a long time, for example because you stay offline, the app falls back to the free plan until it can be confirmed again.

4. Your files and other services

ZallaVel renames, moves and organizes media files in the folders you choose, and works with services you connect, such as Plex, Jellyfin, Radarr, Sonarr, Prowlarr and MDBList.
• You are responsible for the files you process and for having the right to hold them.
• Review your naming and folder settings before turning on automatic processing. Keep backups of files you cannot replace.
• Services you connect are run by others under their own terms. We are not responsible for them.

5. Acceptable use

Do not use ZallaVel to break the law, to infringe the rights of others, or to interfere with our servers or other users.

6. Updates

We may update the app to fix problems, improve it or keep it working with our servers. Some updates are required to keep using your account.

7. No warranty

The app is provided "as is" and "as available", without warranties of any kind, to the extent the law allows. We do not promise that it is free of errors or that it will always be available.

8. Limitation of liability

To the extent the law allows, we are not liable for indirect or consequential losses, or for loss of data or files. Our total liability is limited to the amount you paid for ZallaVel in the twelve months before the claim.

9. Ending this agreement

You can stop using ZallaVel at any time by uninstalling it. We may end your licence if you break these terms. The sections on warranty and liability survive the end of this agreement.

10. Changes to these terms

We may change these terms. We will show the new version in the app or on our website; using ZallaVel after a change means you accept it.
""".trimIndent()

    /**
     * Laid out the same way as termsOfService, with its title and section lines listed in headings
     * and subheadings. Neither text uses the ◦ sub-bullet yet, so any nested item added here needs
     * that marker at the start of its line. The ▸ marks in the settings path are plain characters
     * inside a bullet and carry no meaning of their own.
     */
    val privacyPolicy: String = """
ZallaVel Privacy Policy

This policy explains what ZallaVel collects, why, and the choices you have.

What stays on your computer

Most of what ZallaVel works with never leaves your computer:
• your media files, their names and your folders;
• the API keys and passwords of services you connect, which are stored encrypted for your user account;
• the app log, unless you choose to send it with feedback.

What we receive

• Account: if you sign in, your e-mail address and the sign-in providers linked to your account.
• Plan: your plan, your household and its members and invites, so we can provide household features.
• Settings sync: if you turn on Settings Sync, your app settings, so they can follow you to your other computers.
• Requests and watch status you share with your household.
• Titles you look up, so we can match them with movie and TV information.
• Usage analytics: if you allow it, counts such as how many files were renamed, which features and integrations are turned on, and the app version and operating system. These do not include file names or titles.
• Feedback: what you write when you send feedback and, if you choose, diagnostics and a log excerpt with your user name and folder paths removed.

What we do not collect

We do not collect the contents of your media files, and we do not sell your data.

Services you connect

When you connect Plex, Jellyfin, Radarr, Sonarr, Prowlarr or MDBList, ZallaVel talks to them directly from your computer. Payments are handled by our payment provider; we do not see your card details.

Keeping your data safe

Data is sent over encrypted connections. We keep account data while your account exists and delete it when you ask us to.

Your choices

• Turn usage analytics off in Settings ▸ Preferences ▸ Privacy.
• Turn Settings Sync off at any time.
• Sign out, or ask us to delete your account and its data.

Changes to this policy

We will show any change to this policy in the app or on our website before it takes effect.
""".trimIndent()
}
