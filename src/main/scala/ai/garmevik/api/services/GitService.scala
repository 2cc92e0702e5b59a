/*
 * Runs Git operations for a user's project by calling one shell script per operation, found under
 * the configured command root, and returns each script's output wrapped in a Try. Working copies
 * live at root/userId/projectId. Most methods build an argument array and pass it to
 * Utils.runCommand. Only branchList and status parse that output: branchList turns it into
 * GitBranch records, and status runs three scripts in turn and splits their lines into GitStates
 * buckets. clone and resolve also touch the file system before the script runs.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.utils.Utils.CommandOutput
import ai.garmevik.utils.Utils
import better.files.File
import com.typesafe.scalalogging.StrictLogging

import scala.collection.mutable
import scala.util.Try
/**
 * Files from one status listing, grouped by change kind, with the raw command result kept
 * alongside so callers can still read the exit code and text when the lists are empty.
 */
case class GitStates(
  toAdd: List[String],
  added: List[String],
  modified: List[String],
  deleted: List[String],
  renamed: List[String],
  copied: List[String],
  unmerged: List[String],
  untracked: List[String],
  output: CommandOutput)
/**
 * pushState always has empty lists and carries only the push-status output.
 */
case class GitStatus(staged: GitStates, unstaged: GitStates, pushState: GitStates)
case class GitBranches(branches: List[GitBranch], output: CommandOutput)
case class GitBranch(name: String, isCurrent: Boolean, hash: String, comment: String)
class GitService extends StrictLogging {
  /**
   * Base directory for all per-user folders; read once when the service is built.
   */
  private val root = SlkApiSettings.apiConfig.rootDirectory

  /**
   * Maps an operation name to its script path, for example "push" becomes commandRoot/push.sh.
   */
  private def commandPathAsString(cmd: String) =
    (File(SlkApiSettings.apiConfig.git.commandRoot) / (cmd + ".sh")).pathAsString

  /**
   * Example: userId 7 and projectId 42 give root/7/42.
   */
  private def projectFolder(userId: Long, projectId: Long): File = {
    userFolder(userId) / s"${projectId.toString}"
  }

  private def userFolder(userId: Long): File = {
    root / s"${userId.toString}"
  }

  def init(
    userName: String,
    userEmail: String,
    userId: Long,
    projectId: Long
  ): Try[CommandOutput] = {
    // The script receives the user folder, not the project folder, and is given the project id
    // with -f as the subfolder to create.
    val cmd = Array(
      commandPathAsString("init"),
      "-C",
      userFolder(userId).pathAsString,
      "-u",
      s""""$userName"""",
      "-e",
      s""""$userEmail"""",
      "-f",
      s"${projectId.toString}"
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def clone(
    userName: String,
    userEmail: String,
    userId: Long,
    projectId: Long,
    pat: String,
    url: String
  ): Try[CommandOutput] = {
    val patUrl = if (pat.isEmpty) url else url.replace("https://", s"https://$pat@")
    val gitFolder = userFolder(userId)
    // The user folder is created here because the script runs inside it with -C. init and
    // cloneSelfHosted do not create it.
    if (!gitFolder.exists) {
      logger.info("Creating git folder: {}", gitFolder.pathAsString)
      gitFolder.createDirectories()
    }
    val cmd = Array(
      commandPathAsString("clone"),
      "-C",
      gitFolder.pathAsString,
      "-u",
      userName,
      "-e",
      userEmail,
      "-p",
      patUrl,
      "-f",
      s"${projectId.toString}"
    )

    Utils.runCommand(cmd.toIndexedSeq)
  }

  def cloneSelfHosted(
    userName: String,
    userEmail: String,
    userId: Long,
    projectId: Long
  ): Try[CommandOutput] = {
    // Same layout as clone but without a remote URL or token.
    val cmd = Array(
      commandPathAsString("clone-self-hosted"),
      "-C",
      userFolder(userId).pathAsString,
      "-u",
      userName,
      "-e",
      userEmail,
      "-f",
      s"${projectId.toString}"
    )

    Utils.runCommand(cmd.toIndexedSeq)
  }

  def stage(userId: Long, projectId: Long, filename: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("stage"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-f",
      filename
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def log(userId: Long, projectId: Long, format: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("log"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-f",
      format
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def unstage(userId: Long, projectId: Long, filename: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("unstage"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-f",
      filename
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  /**
   * Passes only the project folder; the script alone decides what "behind" reports.
   */
  def behind(userId: Long, projectId: Long): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("behind"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def reset(userId: Long, projectId: Long, filename: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("reset"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-f",
      filename
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def commit(
    userId: Long,
    projectId: Long,
    message: String,
    push: Boolean
  ): Try[CommandOutput] = {
    // The push flag goes before -m, so the final order is script, -C folder, optional -p, then -m
    // message.
    val pushArgs = if (push) Array("-p") else Array.empty[String]
    val commitArgs = Array("-m", message)
    val cmd = Array(
      commandPathAsString("commit"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    ) ++ pushArgs ++ commitArgs
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def branchList(userId: Long, projectId: Long): Try[GitBranches] = {
    val cmd = Array(
      commandPathAsString("branch-list"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    )
    // A non-zero exit yields an empty branch list but keeps the raw output. Only a failure to run
    // the command gives a Failure.
    Utils.runCommand(cmd.toIndexedSeq).map { gitOutput =>
      if (gitOutput.exit == 0) {
        // Blank lines are dropped before parsing. A line with fewer than two tokens makes the
        // index lookup throw, and Try.map turns that into a Failure.
        val branches = gitOutput.output
          .split("\n")
          .filter(_.trim.nonEmpty)
          .map { line =>
            val current = line.startsWith("*")
            // The first character is either "*" for the current branch or a pad. Example: "* main
            // abc123 Initial commit" gives name main, current true, hash abc123 and comment
            // "Initial commit".
            val remaining = if (current) line.substring(2) else line.substring(1)
            // Dropping empty pieces absorbs the runs of spaces used to align columns. Because of
            // this, the comment is rebuilt with single spaces.
            val parts = remaining.split(" ").filter(_.nonEmpty)
            val name = parts(0)
            val hash = parts(1)
            val comment = parts.drop(2).mkString(" ")
            GitBranch(name, current, hash, comment)
          }
          .toList
        GitBranches(branches, gitOutput)
      } else
        GitBranches(Nil, gitOutput)
    }
  }

  def branchNew(userId: Long, projectId: Long, branch: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("branch-new"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-b",
      branch
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def branchDelete(userId: Long, projectId: Long, branch: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("branch-delete"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-b",
      branch
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def checkout(userId: Long, projectId: Long, branch: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("checkout"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-b",
      branch
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def show(
    userId: Long,
    projectId: Long,
    revision: Option[String],
    file: String
  ): Try[CommandOutput] = {
    // The revision is added after the file with -r only when one is given. With None, the script
    // chooses the revision itself.
    val cmd = Array(
      commandPathAsString("show"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-f",
      file
    ) ++ revision.map(r => Array("-r", r)).getOrElse(Array.empty[String])
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def tag(userId: Long, projectId: Long): Try[CommandOutput] = {
    // Besides the folder, a literal "tag" argument is passed to the script.
    val cmd = Array(
      commandPathAsString("tag"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "tag"
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def rollback(userId: Long, projectId: Long, file: String): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("rollback"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-f",
      file
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def push(userId: Long, projectId: Long): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("push"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }
  def pull(userId: Long, projectId: Long): Try[CommandOutput] = {
    val cmd = Array(
      commandPathAsString("pull"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def resolve(
    userId: Long,
    projectId: Long,
    wth: String,
    path: String,
    body: Option[String]
  ): Try[CommandOutput] = {
    // When a body is given, it replaces the conflicted file's contents before the resolve script
    // runs, so the script sees the edited file. With None the file is left as it is.
    body match {
      case Some(body) =>
        // The path is joined to the project folder as text, so it is read relative to the working
        // copy.
        File(projectFolder(userId, projectId).pathAsString + s"/$path").overwrite(body)
      case None =>
    }
    val cmd = Array(
      commandPathAsString("resolve"),
      "-C",
      projectFolder(userId, projectId).pathAsString,
      "-w",
      wth,
      "-f",
      path
    )
    Utils.runCommand(cmd.toIndexedSeq)
  }

  def status(userId: Long, projectId: Long): Try[GitStatus] = {
    val cmdStaged = Array(
      commandPathAsString("status-staged"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    )
    val cmdUnstaged = Array(
      commandPathAsString("status-unstaged"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    )
    val cmdPushStatus = Array(
      commandPathAsString("push-status"),
      "-C",
      projectFolder(userId, projectId).pathAsString
    )
    // The three scripts run one after another. A Failure from any of them stops the rest and
    // becomes the result. A non-zero exit does not stop them; it only produces empty buckets.
    for {
      stagedOut    <- Utils.runCommand(cmdStaged.toIndexedSeq)
      stagedState   = extractOutput(stagedOut)
      unstagedOut  <- Utils.runCommand(cmdUnstaged.toIndexedSeq)
      unstagedState = extractOutput(unstagedOut)
      pushOut      <- Utils.runCommand(cmdPushStatus.toIndexedSeq)
      // Push status is not parsed: the lists stay empty and only the output is kept.
      pushState     = GitStates(Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil, pushOut)
    } yield GitStatus(stagedState, unstagedState, pushState)
  }

  // Parses "<status>\t<file>" lines; lines without a tab are files to add.
  private def extractOutput(gitOutput: CommandOutput): GitStates = {
    // A non-zero exit gives all-empty lists with the output attached, as in the else branch.
    if (gitOutput.exit == 0) {

      // Each bucket keeps lines in the order the script printed them.
      var toAdd: mutable.ListBuffer[String] = mutable.ListBuffer[String]()
      var added: mutable.ListBuffer[String] = mutable.ListBuffer[String]()
      var modified: mutable.ListBuffer[String] = mutable.ListBuffer[String]()
      var deleted: mutable.ListBuffer[String] = mutable.ListBuffer[String]()
      var renamed: mutable.ListBuffer[String] = mutable.ListBuffer[String]()
      var copied: mutable.ListBuffer[String] = mutable.ListBuffer[String]()
      var unmerged: mutable.ListBuffer[String] = mutable.ListBuffer[String]()
      var untracked: mutable.ListBuffer[String] = mutable.ListBuffer[String]()

      gitOutput.output
        .split("\n")
        .foreach { line =>
          val parts = line.split("\t")
          // A tab-free line that is blank or only whitespace is skipped. Any other such line is
          // kept untrimmed in toAdd.
          if (parts.length == 1) {
            if (parts(0).trim().nonEmpty)
              toAdd += parts(0)
          } else {
            // Tabbed lines must have exactly two fields, a status code and a path.
            assert(parts.length == 2)
            parts(0) match {
              case "M"  => modified += parts(1)
              case "A"  => added += parts(1)
              case "D"  => deleted += parts(1)
              case "R"  => renamed += parts(1)
              case "C"  => copied += parts(1)
              case "U"  => unmerged += parts(1)
              case "??" => untracked += parts(1)
              // Two-letter conflict codes are stored as "code -> path", for example "UU ->
              // src/a.txt". Single-letter U lines store only the path.
              case "AA" | "AU" | "DD" | "DU" | "UA" | "UD" | "UU" =>
                unmerged += parts.mkString(" -> ")
            }
          }
        }
      GitStates(
        toAdd.toList,
        added.toList,
        modified.toList,
        deleted.toList,
        renamed.toList,
        copied.toList,
        unmerged.toList,
        untracked.toList,
        gitOutput
      )
    } else {
      GitStates(Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil, gitOutput)
    }
  }

}
