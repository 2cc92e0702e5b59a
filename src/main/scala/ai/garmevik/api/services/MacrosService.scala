/*
 * Manages Jinja macro files under the macros dataset area through the configured storage handler,
 * covering listing, reading, creating empty files, upserting, deleting and render-checking. Each
 * method that takes a name first resolves it against the macros folder and passes the path through
 * inMacrosArea before touching storage. Every method wraps its work in Try, so any thrown
 * exception comes back as a Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.utils.Utils
import org.apache.hadoop.fs.Path

import scala.util.{Success, Try}

case class MacroParams(name: String, content: Option[String] = None)

class MacrosService {

  def listMacros()(implicit settings: Settings): Try[List[String]] = Try {
    // Lists every .j2 file under the macros area, subfolders included, but returns only bare file
    // names, so files with the same name in different folders show up as duplicates.
    settings.storageHandler().list(DatasetArea.macros, ".j2", recursive = true).map(_.path.getName)
  }

  /**
   * Normalises both paths and throws unless the target is the macros folder itself or lies under
   * it. For example, "../x.j2" normalises to a path outside the folder and is rejected. The check
   * against base + "/" stops a sibling folder such as "macros2" from matching a base of "macros".
   */
  private def inMacrosArea(path: Path, macroName: String)(implicit settings: Settings): Path = {
    val base = DatasetArea.macros.toUri.normalize().getPath.stripSuffix("/")
    val target = path.toUri.normalize().getPath
    if (target != base && !target.startsWith(base + "/")) {
      throw new IllegalArgumentException(s"Macro file $macroName is outside the macros folder.")
    }
    path
  }

  def loadMacro(macroName: String)(implicit settings: Settings): Try[String] = Try {
    val macroPath = inMacrosArea(
      if (macroName.endsWith("j2")) {
        new Path(DatasetArea.macros, macroName)
      } else
        new Path(DatasetArea.macros, s"$macroName.j2"),
      macroName
    )
    if (!settings.storageHandler().exists(macroPath)) {
      throw new IllegalArgumentException(s"Macro file $macroName does not exist.")
    }

    settings.storageHandler().read(macroPath)
  }

  def addNewMacro(macroName: String)(implicit settings: Settings): Try[Unit] = Try {
    val macroPath = inMacrosArea(
      if (macroName.endsWith(".j2")) {
        new Path(DatasetArea.macros, macroName)
      } else {
        new Path(DatasetArea.macros, s"$macroName.j2")
      },
      macroName
    )
    // create parent folder if not exists
    settings.storageHandler().mkdirs(macroPath.getParent)
    // mkdirs runs before this check, so the parent folder may be created even when the call then
    // fails because the file already exists.
    if (settings.storageHandler().exists(macroPath)) {
      throw new IllegalArgumentException(s"Macro file $macroName already exists.")
    }
    settings.storageHandler().write("", macroPath)
  }

  def upsertMacro(config: String, content: String)(implicit settings: Settings): Try[Unit] = Try {
    // Here the name is used exactly as given, with no ".j2" appended, and write replaces any
    // existing content.
    val macroPath = inMacrosArea(new Path(DatasetArea.macros, config), config)
    settings.storageHandler().mkdirs(macroPath.getParent)
    settings.storageHandler().write(content, macroPath)
  }

  def deleteMacro(macroName: String)(implicit settings: Settings): Try[Unit] = Try {
    val macroPath = inMacrosArea(
      if (macroName.endsWith(".j2")) {
        new Path(DatasetArea.macros, macroName)
      } else {
        new Path(DatasetArea.macros, s"$macroName.j2")
      },
      macroName
    )
    if (!settings.storageHandler().exists(macroPath)) {
      throw new IllegalArgumentException(s"Macro file $macroName does not exist.")
    }
    settings.storageHandler().delete(macroPath)
  }

  def validateMacro(macroName: String, macroContent: Option[String])(implicit
    settings: Settings
  ): Try[Unit] = Try {
    // Content that is passed in is checked as it stands. Without it, the stored macro is loaded,
    // and a load failure is rethrown by get and becomes this call's Failure.
    val content = macroContent match {
      case Some(macroContent) => Success(macroContent)
      case None               => loadMacro(macroName)
    }
    content.map(content => Utils.renderJinja(content)).get
  }
}
